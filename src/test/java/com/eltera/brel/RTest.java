/*
 * Checks that R and the app's resource table agree. Each field of each nested R class must resolve
 * through Resources to "com.eltera.brel:type/name" for its own class and field. Walking the table
 * by id must then find exactly the same set of type/name pairs.
 */
package com.eltera.brel;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * R.java and the resource table of the built apk name the same resources with the same ids.
 */
@RunWith(RobolectricTestRunner.class)
public class RTest {
	@Test
	public void rMatchesTheResourceTable() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		Set<String> setR = new HashSet<String>();
		for (Class<?> cls : R.class.getClasses()) {
			for (Field fld : cls.getFields()) {
				// R fields are static, so they are read with a null receiver.
				int id = fld.getInt(null);
				String sName = cls.getSimpleName() + "/" + fld.getName();
				assertEquals(sName, "com.eltera.brel:" + sName, res.getResourceName(id));
				setR.add(sName);
			}
		}
		Set<String> setApk = new HashSet<String>();
		// Ids are laid out as package byte, type byte, then a 16-bit entry, with 0x7f as the app
		// package. Each type is walked from entry 0 up to its first missing entry.
		for (int iType = 1; iType < 0x20; iType++) {
			for (int iEntry = 0; ; iEntry++) {
				try {
					setApk.add(res.getResourceTypeName(0x7f000000 | iType << 16 | iEntry) + "/"
							+ res.getResourceEntryName(0x7f000000 | iType << 16 | iEntry));
				} catch (Resources.NotFoundException e) {
					break;
				}
			}
		}
		assertEquals(setR, setApk);
	}
}
