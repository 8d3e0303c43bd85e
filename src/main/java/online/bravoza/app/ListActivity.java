/*
 * Shows a results grid for a spec string, with a heading block as the adapter's header. The header
 * is set before setAdapter and the loader after it. A missing title becomes empty and a missing
 * spec becomes "m/trending/week".
 */
package online.bravoza.app;

import app.widget.PositionListener;

import app.updater.ViewFactory;

import app.core.ToolbarActivity;
import app.core.ResultsAdapter;
import app.core.GridSpacingDecoration;
import app.core.GridLayouts;
import app.core.ContentLoader;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ListActivity extends ToolbarActivity {
    public static final int LIST_MODE;

    static {
        LIST_MODE = 0;
    }

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        String title = getIntent().getStringExtra("title");
        String spec = getIntent().getStringExtra("spec");
        if (title == null) title = "";
        if (spec == null) spec = "m/trending/week";
        RecyclerView rv = createRecyclerView(this);
        ResultsAdapter adapter = new ResultsAdapter(this);
        rv.setLayoutManager(adapter.createLayoutManager());
        int cols = GridLayouts.columnCountFor(this);
        // The spacing decoration uses the same column count that GridLayouts computes for this
        // screen.
        rv.addItemDecoration(new GridSpacingDecoration(this, cols));
        LinearLayout header = ViewFactory.createColumn(this);
        header.setPadding(ViewFactory.dp(this, 16), ViewFactory.dp(this, 8), ViewFactory.dp(this, 16),
                ViewFactory.dp(this, 18));
        // Specs starting with "t/" get the "Series" label; every other spec, including the
        // default, gets "Movies".
        header.addView(ViewFactory.createSectionTitle(this, spec.startsWith("t/") ? "Series" : "Movies"));
        TextView ht = ViewFactory.createHeading(this, title, 40);
        ht.setSingleLine(false);
        ht.setMaxLines(2);
        header.addView(ht, ViewFactory.createParams(-1, -2, 0, ViewFactory.dp(this, 4), 0, 0));
        adapter.headerView = header;
        rv.setAdapter(adapter);
        setupHeader(rv, title, false);
        adapter.setLoader(new ContentLoader(2, spec));
        // The toolbar title starts fully transparent, while the large heading in the list header
        // shows the title at first.
        titleView.setAlpha(0f);
        rv.addOnScrollListener(new PositionListener(this, 3));
    }
}
