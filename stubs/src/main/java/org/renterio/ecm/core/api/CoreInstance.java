package org.renterio.ecm.core.api;

/**
 * Stand-in for the host's session opener: user sessions, system sessions and system sessions
 * acting for a user.
 */
public class CoreInstance {

    private CoreInstance() {
    }

    public static CloseableCoreSession openCoreSession(String repositoryName, String username) {
        return new CloseableCoreSession(repositoryName, new RenterioPrincipal(username, username));
    }

    /** Without a logged-in user here, a session opened with no user is a system session. */
    public static CloseableCoreSession openCoreSession(String repositoryName) {
        return openCoreSessionSystem(repositoryName);
    }

    public static CloseableCoreSession openCoreSessionSystem(String repositoryName) {
        return openCoreSessionSystem(repositoryName, RenterioPrincipal.SYSTEM);
    }

    public static CloseableCoreSession openCoreSessionSystem(String repositoryName, String originatingUsername) {
        return new CloseableCoreSession(repositoryName, new RenterioPrincipal(RenterioPrincipal.SYSTEM, originatingUsername));
    }
}
