package com.lorvavia.obddiagscan;

import static org.junit.Assert.assertEquals;

import com.lorvavia.obddiagscan.database.DB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBTest {

	@Test
	public void recherchesDansLaBase() throws Exception {
		DB db = new DB(RuntimeEnvironment.getApplication());
		// Chaque ecran recree la copie : la seconde remplace la premiere
		db.create();
		db.create();

		db.open();
		assertEquals("[Ford, Honda, Toyota]", db.getConstructeurs().stream().map(c -> c.nom).toList().toString());
		db.open();
		assertEquals("DTC_HONDA", db.getDtcTable("Honda"));
		db.open();
		assertEquals("", db.getDtcTable("Inconnu"));

	}
}
