package event;

/**
 * Base of the events handed to a DataListener: whether the beacon answered.
 */
public class ResultEvent {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
