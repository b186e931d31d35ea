package callbacks;

import java.util.ArrayList;

public interface SearchListener {
    void onSearchFinished(ArrayList items);
}
