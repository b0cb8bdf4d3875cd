package org.renterio.ecm.core.work.api;

import java.io.Serializable;

/**
 * Stand-in for the host's background work, run by the {@link WorkManager}.
 */
public interface Work extends Serializable {

    String getId();

    String getCategory();

    String getTitle();

    /** Works of the same partition key form a group. */
    String getPartitionKey();

    /** Whether the end of the last work of its group calls that work's {@link #onGroupJoinCompletion()}. */
    boolean isGroupJoin();

    void onGroupJoinCompletion();

    /** Does the work, in a transaction that the manager started. */
    void work();

    /** Releases what the work holds once it and its group completion are done. */
    void cleanUp();

    Progress getProgress();

    String getStatus();

    /** A work's progress in percent; negative when it cannot be told. */
    class Progress implements Serializable {

        private static final long serialVersionUID = 1L;

        public static final Progress PROGRESS_INDETERMINATE = new Progress(-1F);

        protected final float percent;

        public Progress(float percent) {
            this.percent = percent;
        }

        public float getPercent() {
            return percent;
        }

        public boolean isIndeterminate() {
            return percent < 0;
        }

        @Override
        public String toString() {
            return isIndeterminate() ? "?" : percent + "%";
        }
    }
}
