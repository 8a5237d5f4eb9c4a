/*
 * Room database holding the single topic table, at schema version 1, with no exported schema.
 * Room's generated subclass implements topicDao().
 */
package com.quavaren.push.repository;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

import com.quavaren.push.model.Topic;

/**
 * Room database that caches the app's topics.
 */
@Database(entities = {Topic.class}, version = 1, exportSchema = false)
public abstract class PushDatabase extends RoomDatabase {
    public abstract TopicDao topicDao();
}
