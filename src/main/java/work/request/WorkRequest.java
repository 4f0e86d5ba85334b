/*
 * Holds a work request's id, spec and tags, and a builder that prepares them: the builder starts
 * with a random id, a spec keyed by that id and naming the worker class, and that class name as
 * its first tag. build() makes the request from the builder's current fields, rejects expedited
 * work that has constraints beyond network and storage, then gives the builder a new random id and
 * a new spec made from the old one, so a later build yields a request with a different id.
 */
package work.request;

import android.os.Build;

import androidx.work.ListenableWorker;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import work.model.WorkSpec;

public abstract class WorkRequest {

	public UUID id;

	public WorkSpec workSpec;

	public Set<String> tags;

	public WorkRequest(UUID id, WorkSpec workSpec, Set<String> tags) {
		this.id = id;
		this.workSpec = workSpec;
		this.tags = tags;
	}

	public String getStringId() {
		return id.toString();
	}


	public static abstract class WorkRequestBuilder<B extends WorkRequestBuilder<?, ?>, W extends WorkRequest> {

		public UUID id;

		public WorkSpec workSpec;

		public Set<String> tags;

		public WorkRequestBuilder(Class<? extends ListenableWorker> workerClass) {
			this.tags = new HashSet<String>();
			this.id = UUID.randomUUID();
			this.workSpec = new WorkSpec(this.id.toString(), workerClass.getName());
			this.tags.add(workerClass.getName());
		}

		@SuppressWarnings("unchecked")
		public final W build() {
			// Every builder here is a one-time request builder.
			W request = (W) new OneTimeWorkRequest((OneTimeWorkRequest.OneTimeWorkRequestBuilder) this);

			Constraints constraints = this.workSpec.constraints;
			// Content URI triggers are checked only from API 24 and device idle only from API 23.
			boolean hasConstraints = ((Build.VERSION.SDK_INT >= 24 && constraints.hasContentUriTriggers())
				|| constraints.requiresCharging || constraints.requiresBatteryNotLow
				|| (Build.VERSION.SDK_INT >= 23 && constraints.requiresDeviceIdle));
			if (this.workSpec.expedited && hasConstraints) {
				throw new IllegalArgumentException("Expedited jobs only support network and storage constraints");
			} else {
				// The request already holds the old id and spec, so re-keying the builder
				// afterwards leaves that request untouched.
				this.id = UUID.randomUUID();
				this.workSpec = new WorkSpec(this.workSpec);
				this.workSpec.id = this.id.toString();
				return request;
			}
		}

	}

}
