package fr.galvirio.flegtWatch.app.recycler;

import android.view.View;

/**
 * Interface that includes methods for the clicks on list items
 */
public interface ClickListener {
    /**
     * position is the index of the clicked item in the list.
     */
    void onClick(View view, int position);
    void onLongClick(View view, int position);
}
