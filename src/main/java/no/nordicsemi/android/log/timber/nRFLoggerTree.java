package no.nordicsemi.android.log.timber;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.LogContract;
import no.nordicsemi.android.log.Logger;

import timber.log.Timber;

public class nRFLoggerTree extends Timber.Tree {
	/**
	 * When null, the tree drops every message; newSession cannot recover it, since it only
	 * replaces an existing session.
	 */
	private @Nullable ILogSession session;

	/**
	 * Creates a new nRFLoggerTree for a new session.
	 *
	 * @param context the application or activity context.
	 * @param name  the name of the session to be presented.
	 * @param logScope the extension used in filenames exported by this session, usually the scope of given logs, e.g. dfu, logger, etc.
	 */
	public nRFLoggerTree(@NonNull final Context context, @NonNull final String name, @NonNull final String logScope)  {
		session = Logger.newSession(context, null, name, logScope);
	}

	/**
	 * Creates a new session with given name, if a session is currently set.
	 *
	 * @param name     the name of the session to be presented.
	 * @param logScope the extension used in filenames exported by this session, usually the scope of given logs, e.g. dfu, logger, etc.
	 */
	public void newSession(@NonNull final String name, @Nullable final String logScope) {
		// Does nothing without a current session; the new session reuses the current session's
		// context, so no context parameter is needed.
		if (session != null)
			session = Logger.newSession(session.getContext(), null, name, logScope);
	}

	/**
	 * Creates a new nRFLoggerTree for a session in the given folder.
	 * @param context the application or activity context.
	 * @param sessionFolderName the sessions folder name.
	 * @param name the name of the session to be presented.
	 * @param logScope the extension used in filenames exported by this session, usually the scope of given logs, e.g. dfu, logger, etc.
	 */
	public nRFLoggerTree(@NonNull final Context context, @Nullable final String sessionFolderName, @NonNull final String name, @NonNull final String logScope)  {
		session = Logger.newSession(context, sessionFolderName, name, logScope);
	}

	/**
	 * Creates a new session with a given name in a separated folder, if a session is currently set.
	 *
	 * @param sessionFolderName the folder name for sessions files.
	 * @param name              the name of the session to be presented.
	 * @param logScope          the extension used in filenames exported by this session, usually the scope of given logs, e.g. dfu, logger, etc.
	 */
	public void newSession(@Nullable final String sessionFolderName, @NonNull final String name, @Nullable final String logScope) {
		// Same rule as the two-argument overload: without a current session nothing is created.
		if (session != null)
			session = Logger.newSession(session.getContext(), sessionFolderName, name, logScope);
	}

	/**
	 * Creates a new nRFLoggerTree using given session. The session object may be obtained
	 * from {@link Logger#openSession(Context, Uri)} or {@link nRFLoggerTree#getSession()}.
	 *
	 * @param session {@link ILogSession} object.
	 */
	public nRFLoggerTree(@Nullable final ILogSession session) {
		this.session = session;
	}

	/**
	 * Creates a new nRFLoggerTree with a content:// URI to a log file.
	 *
	 * @param context the context.
	 * @param uri     the content:// URI to a shared log file.
	 */
	public nRFLoggerTree(@NonNull final Context context, @Nullable final Uri uri) {
		session = Logger.openSession(context, uri);
	}

	/**
	 * Returns the current session.
	 * @return the current session or <code>null</code> if not set.
	 */
	@Nullable
	public ILogSession getSession() {
		return session;
	}

	@Override
	public boolean isLoggable(@Nullable String tag, int priority) {
		// Returning false lets Timber skip message formatting when there is no session; tag and
		// priority are not considered.
		return session != null;
	}

	@Override
	public void log(int priority, @Nullable String tag, @NonNull String message, @Nullable Throwable t) {
		// Guards direct calls that bypass isLoggable.
		if (session == null) {
			return;
		}

		// Timber priorities are mapped to LogContract levels before writing.
		final int level = LogContract.Log.Level.fromPriority(priority);
		if (tag == null) {
			Logger.log(session, level, message);
		} else {
			// The tag becomes a bracketed prefix, e.g. tag "DFU" and message "Done" give "[DFU]
			// Done".
			Logger.log(session, level, "[" + tag + "] " + message);
		}
	}
}
