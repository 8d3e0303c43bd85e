package app.core;

import app.source.SourceEntry;

public final class ItemData {
    public SourceEntry source;
    public boolean selected;
    public String title;
    public String url;
    public int position;
}
