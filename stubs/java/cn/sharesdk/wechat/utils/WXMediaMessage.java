package cn.sharesdk.wechat.utils;

/**
 * Stand-in for the share SDK's WeChat message: the media object it carries.
 */
public class WXMediaMessage {

	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
}
