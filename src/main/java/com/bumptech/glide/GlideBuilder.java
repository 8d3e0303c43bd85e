/*
 * Mutable holder of loader configuration: executors, pools, caches, engine, factories and request
 * listeners. All of these stay null until assigned, except logLevel, which starts at 4, and m, a
 * and b, which are created eagerly.
 */
package com.bumptech.glide;

import collection.ArrayMap;

import disk.DiskCacheConfig;

import executor.TaskExecutor;

import factory.DefaultFactory;

import load.CacheCleaner;
import load.LoadEngine;

import memory.MemoryCache;
import memory.MemorySizeCalculator;

import pool.ArrayPool;
import pool.BitmapPool;

import java.util.List;

public final class GlideBuilder {
    public DefaultFactory k;
    public ArrayPool e;
    public TaskExecutor g;
    public LoadEngine engine;
    public DiskCacheConfig i;
    public MemoryCache f;
    public MemorySizeCalculator j;
    public BitmapPool bitmapPool;
    public TaskExecutor h;
    public TaskExecutor n;
    public List defaultRequestListeners;
    public int logLevel = 4;
    public b_2 m = new DefaultFactory(2);
    public final ArrayMap a = new ArrayMap();
    public final CacheCleaner b = new CacheCleaner(2);

}
