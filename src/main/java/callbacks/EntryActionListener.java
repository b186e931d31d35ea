package callbacks;

import androidx.cardview.widget.CardView;

import java.io.IOException;

import dalrarix.Tage.Item;
import dalrarix.Tage.ListGroup;

public interface EntryActionListener {
    void editEntry(ListGroup group);

    void confirmDelete(ListGroup group);

    void showBacklinks(ListGroup group);

    void viewEntry(ListGroup group);

    void showAllAttachments(ListGroup group);

    void onTitleLongPress(ListGroup group);

    void showEntryMenu(ListGroup group, CardView card);

    void onAttachmentSelected(Item item) throws IOException;

    void onAttachmentLongPress(Item item) throws IOException;
}
