package callbacks;

import java.util.ArrayList;

public interface ResultCallback {
    void showResults(ArrayList results);
}
