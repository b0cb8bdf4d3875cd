package org.renterio.ecm.core.work;

import org.renterio.ecm.core.api.CloseableCoreSession;
import org.renterio.ecm.core.api.CoreInstance;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.work.api.Work;

/**
 * Stand-in for the host's base work: an id, the user it runs for, its session once opened, its
 * progress and status.
 */
public abstract class AbstractWork implements Work {

    private static final long serialVersionUID = 1L;

    protected final String id;

    protected String repositoryName;

    protected String originatingUsername;

    protected transient CoreSession session;

    protected Progress progress = Progress.PROGRESS_INDETERMINATE;

    protected String status;

    protected AbstractWork(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    /** Opens the session of the originating user, a system session when there is none. */
    public void openUserSession() {
        if (session != null) {
            return;
        }
        session = originatingUsername == null ? CoreInstance.openCoreSessionSystem(repositoryName)
                : CoreInstance.openCoreSession(repositoryName, originatingUsername);
    }

    /** Closes the session that the work opened. */
    public void closeSession() {
        if (session instanceof CloseableCoreSession) {
            ((CloseableCoreSession) session).close();
        }
        session = null;
    }

    @Override
    public void cleanUp() {
        closeSession();
    }

    public void setOriginatingUsername(String originatingUsername) {
        this.originatingUsername = originatingUsername;
    }

    public String getOriginatingUsername() {
        return originatingUsername;
    }

    public void setProgress(Progress progress) {
        this.progress = progress;
    }

    @Override
    public Progress getProgress() {
        return progress;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public boolean isGroupJoin() {
        return false;
    }

    /** Nothing is done when a group completes unless a subclass says what. */
    @Override
    public void onGroupJoinCompletion() {
        // a work that joins a group overrides this
    }

    @Override
    public String getPartitionKey() {
        return id;
    }

    @Override
    public String getCategory() {
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return getCategory() + ":" + id;
    }
}
