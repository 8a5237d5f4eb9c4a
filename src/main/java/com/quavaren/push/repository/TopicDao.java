package com.quavaren.push.repository;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Transaction;
import android.arch.persistence.room.Update;

import com.quavaren.push.model.Topic;

import java.util.List;

/**
 * Access to the cached topics. All but getAll() must run off the main thread.
 */
@Dao
public abstract class TopicDao {
    @Query("SELECT * FROM topic ORDER BY name")
    public abstract LiveData<List<Topic>> getAll();

    @Query("SELECT COUNT(*) FROM topic")
    public abstract int getCount();

    @Update
    public abstract void update(Topic topic);

    @Update
    public abstract void updateList(List<Topic> topics);

    /**
     * Replaces the cached topics with the given ones in one transaction.
     */
    @Transaction
    public void updateAll(final List<Topic> topics) {
        deleteAll();
        insertAll(topics);
    }

    @Query("DELETE FROM topic")
    abstract void deleteAll();

    @Insert
    abstract void insertAll(List<Topic> topics);
}
