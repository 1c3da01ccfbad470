/*
 * Tests WifiDao against the wifi table that WifiDbHelper creates. One test writes rows with raw
 * SQL and reads and deletes them through the DAO. The other writes through the DAO and expects
 * names and passwords full of quotes and SQL text back unchanged, and a null password back as
 * null.
 */
package com.tortador.mr100.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.tortador.mr100.model.WifiBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiDaoTest {

    @Test
    public void savedNetworksAreReadBackAndDeletedByName() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = WifiDbHelper.getInstance(context).getWritableDatabase();
        // Bind arguments, so these rows hold exactly the given values, written without the DAO.
        db.execSQL("insert into wifi (name, password, type) values (?, ?, ?)", new Object[]{"home", "secret", 2});
        db.execSQL("insert into wifi (name, password, type) values (?, ?, ?)", new Object[]{"cafe", null, 0});

        WifiDao dao = WifiDao.getInstance(context);
        List<WifiBean> all = dao.loadAll();
        assertEquals(2, all.size());
        // loadAll returns rows in insert order, home first.
        assertEquals("home", all.get(0).getName());
        assertEquals("secret", all.get(0).getPassword());
        assertEquals(2, all.get(0).getType());

        // Deletes by the name column alone, leaving cafe.
        dao.deleteByName("home");
        all = dao.loadAll();
        assertEquals(1, all.size());
        assertEquals("cafe", all.get(0).getName());
    }

    @Test
    public void savedNetworksKeepQuotesAndSqlInTheirNamesAndPasswords() {
        Context context = RuntimeEnvironment.getApplication();
        // Clears the table so exactly the two rows below are counted.
        WifiDbHelper.getInstance(context).getWritableDatabase().execSQL("delete from wifi");
        WifiDao dao = WifiDao.getInstance(context);
        dao.insert(new WifiBean("Bob's \"net\"", "pa'ss\"); drop table wifi; --", 3));
        dao.insert(new WifiBean("open", null, 0));

        List<WifiBean> all = dao.loadAll();
        assertEquals(2, all.size());
        assertEquals("Bob's \"net\"", all.get(0).getName());
        assertEquals("pa'ss\"); drop table wifi; --", all.get(0).getPassword());
        assertEquals(3, all.get(0).getType());
        assertEquals(null, all.get(1).getPassword());
    }
}
