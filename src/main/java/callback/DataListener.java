package callback;

import event.ResultEvent;

/**
 * Receives decoded replies. A history session ends with a null event.
 */
public interface DataListener {
    void onEvent(ResultEvent event);
}
