/*
 * Context wrapper that carries shared components to requests: an array pool, factories, a
 * component map, listeners, the engine, the log level and a supplier built from the manifest
 * argument. It wraps the application context of whatever context is passed in, not the passed
 * context itself. a() casts the supplier's value to k_2. j is the only mutable field and stays
 * null until assigned.
 */
package com.bumptech.glide;

import android.content.Context;
import android.content.ContextWrapper;

import collection.ArrayMap;

import factory.DefaultFactory;

import load.LoadEngine;
import load.MemoizedSupplier;

import pool.ArrayPool;

import request.RequestOptions;

import java.util.List;

public final class GlideContext extends ContextWrapper {
    public static final a_2 k = new a_2();
    public final b_2 d;
    public final ArrayMap f;
    public final LoadEngine g;
    public final int logLevel;
    public final ArrayPool a;
    public final List e;
    public RequestOptions j;
    public final DefaultFactory c;
    public final MemoizedSupplier b;
    public final d_2 h;

    public GlideContext(Context context, ArrayPool engine, com.bumptech.glide.manager.g_2 manifest, DefaultFactory arrayPool, b_2 registry, ArrayMap componentRegistry, List listeners, LoadEngine memoryCacheStrategy, d_2 requestListenerHolder, int logLevel) {
        super(context.getApplicationContext());
        this.a = engine;
        this.c = arrayPool;
        this.d = registry;
        this.e = listeners;
        this.f = componentRegistry;
        this.g = memoryCacheStrategy;
        this.h = requestListenerHolder;
        this.logLevel = logLevel;
        this.b = new MemoizedSupplier(manifest);
    }

    public final k_2 a() {
        return (k_2) this.b.get();
    }
}
