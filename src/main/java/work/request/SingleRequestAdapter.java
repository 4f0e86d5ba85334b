/*
 * Turns one WorkRequest into a batch by wrapping it in an immutable singleton list and handing
 * that list to the subclass's createBatch; the constructor argument is ignored.
 */
package work.request;

import android.annotation.SuppressLint;

import java.util.Collections;
import java.util.List;

@SuppressLint("AddedAbstractMethod")
public abstract class SingleRequestAdapter {
    public SingleRequestAdapter(int unused) {}

    public WorkRequestBatch wrap(WorkRequest request) {
        return createBatch(Collections.singletonList(request));
    }
    public abstract WorkRequestBatch createBatch(List<? extends WorkRequest> requests);
}
