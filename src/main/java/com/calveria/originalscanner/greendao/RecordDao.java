/*
 * Maps Record objects to rows of the RECORD table for greenDAO. It creates and drops the table,
 * binds an entity's fields to insert and update statements, and rebuilds entities from cursor
 * rows. Column order is fixed by Properties and every method indexes columns by it, so
 * createTable, both bindValues overloads and both readEntity methods must change together. After
 * an insert, the row id is written back into the entity, and that is how a new Record gets its id.
 */
package com.calveria.originalscanner.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.calveria.originalscanner.model.Record;

// In the form greenDAO 3.3.0 generates; no generator runs in this build.
/** 
 * DAO for table "RECORD".
*/
public class RecordDao extends AbstractDao<Record, Long> {

    public static final String TABLENAME = "RECORD";

    /**
     * Properties of entity Record.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's position: offset + ordinal when reading a cursor, and
         * ordinal + 1 as the bind index when writing.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Code = new Property(1, String.class, "code", false, "CODE");
        public final static Property Time = new Property(2, long.class, "time", false, "TIME");
        public final static Property ImgPath = new Property(3, String.class, "imgPath", false, "IMG_PATH");
        public final static Property FacePath = new Property(4, String.class, "facePath", false, "FACE_PATH");
        public final static Property State = new Property(5, String.class, "state", false, "STATE");
    }


    public RecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so a row inserted without an id gets SQLite's next row id;
        // TIME is the only NOT NULL column.
        db.execSQL("CREATE TABLE " + constraint + "\"RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CODE\" TEXT," + // 1: code
                "\"TIME\" INTEGER NOT NULL ," + // 2: time
                "\"IMG_PATH\" TEXT," + // 3: imgPath
                "\"FACE_PATH\" TEXT," + // 4: facePath
                "\"STATE\" TEXT);"); // 5: state
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RECORD\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Record entity) {
        // Statements are reused between entities, so clearing first makes any field left unbound
        // below go in as NULL instead of the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, so the insert stores NULL and SQLite assigns the key.
            stmt.bindLong(1, id);
        }
 
        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(2, code);
        }
        // time is a primitive and is bound on every call, matching the NOT NULL column.
        stmt.bindLong(3, entity.getTime());
 
        String imgPath = entity.getImgPath();
        if (imgPath != null) {
            stmt.bindString(4, imgPath);
        }
 
        String facePath = entity.getFacePath();
        if (facePath != null) {
            stmt.bindString(5, facePath);
        }
 
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(6, state);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Record entity) {
        // Same binding as the DatabaseStatement overload, for the platform statement type; the two
        // must bind identical indices.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(2, code);
        }
        stmt.bindLong(3, entity.getTime());
 
        String imgPath = entity.getImgPath();
        if (imgPath != null) {
            stmt.bindString(4, imgPath);
        }
 
        String facePath = entity.getFacePath();
        if (facePath != null) {
            stmt.bindString(5, facePath);
        }
 
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(6, state);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row, which lets them follow other
        // columns in a wider result.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Record readEntity(Cursor cursor, int offset) {
        // TIME is read without a null check because the column is NOT NULL; each nullable column
        // maps SQL NULL to Java null.
        Record entity = new Record( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // code
            cursor.getLong(offset + 2), // time
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // imgPath
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // facePath
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // state
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Record entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTime(cursor.getLong(offset + 2));
        entity.setImgPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFacePath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setState(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Record entity, long rowId) {
        // Writes the SQLite row id back so the caller's entity carries its new key; for example,
        // with rows 1 and 2 present, the next insert gets 3.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Record entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Record entity) {
        // Unlike getKey, this reads entity directly, so the entity must not be null; a null id
        // means the record has not been inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO issue UPDATE statements for Record through this DAO.
        return true;
    }
    
}
