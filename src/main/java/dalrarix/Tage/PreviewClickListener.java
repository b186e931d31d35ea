/*
 * Click handler for a preview card: it captures the group, context, callback, card view and two
 * search flags when created. On every click it passes them all, plus the clicked view, to
 * DiaryUtils.onPreviewClick. Final fields fix the values to those given at construction.
 */
package dalrarix.Tage;

import android.content.Context;
import android.view.View;

import callbacks.EntryActionListener;

class PreviewClickListener implements View.OnClickListener {
    private final ListGroup group;
    private final Context context;
    private final EntryActionListener listener;
    private final View card;
    private final boolean searchMode;
    private final boolean isSearchResult;

    PreviewClickListener(ListGroup group, Context context, EntryActionListener listener, View card, boolean searchMode, boolean isSearchResult) {
        this.group = group;
        this.context = context;
        this.listener = listener;
        this.card = card;
        this.searchMode = searchMode;
        this.isSearchResult = isSearchResult;
    }

    @Override
    public void onClick(View v) {
        DiaryUtils.onPreviewClick(group, context, listener, card, searchMode, isSearchResult, v);
    }
}
