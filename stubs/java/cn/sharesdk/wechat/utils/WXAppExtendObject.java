package cn.sharesdk.wechat.utils;

/**
 * Stand-in for the share SDK's WeChat app-extend media object: the app's own info.
 */
public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

	public String extInfo;
}
