package org.renterio.ecm.core.api;

/**
 * Stand-in for the host's runner of code with every permission: during run(), the protected
 * session is a system session acting for the given session's user.
 */
public abstract class UnrestrictedSessionRunner {

    protected CoreSession session;

    protected UnrestrictedSessionRunner(CoreSession session) {
        this.session = session;
    }

    public void runUnrestricted() {
        CoreSession userSession = session;
        try (CloseableCoreSession systemSession = CoreInstance.openCoreSessionSystem(userSession.getRepositoryName(),
                userSession.getPrincipal().getName())) {
            session = systemSession;
            run();
        } finally {
            session = userSession;
        }
    }

    public abstract void run();
}
