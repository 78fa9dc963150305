/*
 * Checks that each int constant in R's nested classes, apart from styleable, that the packaged
 * resources resolve names the resource its field declares. It also requires that more than 50 of
 * them resolve.
 */
package com.sellerix.xiteng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every resource the apk defines sits at the number the committed R.java gives it. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	@Test
	public void definedResourcesKeepTheirRJavaNumbers() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int defined = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			// styleable holds attribute arrays and index numbers rather than resource ids, so its
			// fields are not looked up.
			if (type.getSimpleName().equals("styleable")) continue;
			for (Field f : type.getFields()) {
				if (f.getType() != int.class) continue;
				int id = f.getInt(null);
				String name;
				try {
					name = res.getResourceName(id);
				} catch (Resources.NotFoundException e) {
					continue; // not defined: the code does not use it
				}
				defined++;
				String typeName = type.getSimpleName();
				// For example "com.sellerix.xiteng:style/Theme.App" gives entry "Theme_App", which
				// matches the field name because R turns dots into underscores.
				String entry = name.substring(name.indexOf('/') + 1).replace('.', '_');
				assertEquals(name, "com.sellerix.xiteng:" + typeName + "/" + f.getName(),
						name.substring(0, name.indexOf('/') + 1) + entry);
			}
		}
		assertTrue("resources found: " + defined, defined > 50);
	}
}
