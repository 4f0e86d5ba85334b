/*
 * Pairs a one-time work request with its builder: the builder sets the work spec's input merger to
 * OverwritingInputMerger on top of the base builder's setup, and the request copies the builder's
 * id, spec and tags into WorkRequest.
 */
package work.request;

import androidx.work.ListenableWorker;
import androidx.work.OverwritingInputMerger;

public final class OneTimeWorkRequest extends WorkRequest {
	public OneTimeWorkRequest(OneTimeWorkRequestBuilder builder) {
		super(builder.id, builder.workSpec, builder.tags);
	}

	public static final class OneTimeWorkRequestBuilder extends WorkRequestBuilder<OneTimeWorkRequestBuilder, OneTimeWorkRequest> {
		public OneTimeWorkRequestBuilder(Class<? extends ListenableWorker> workerClass) {
			super(workerClass);
			this.workSpec.inputMergerClassName = OverwritingInputMerger.class.getName();
		}
	}
}
