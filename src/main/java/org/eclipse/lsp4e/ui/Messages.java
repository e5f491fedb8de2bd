/*
 * Holds the plug-in's user-facing strings as public static fields, which NLS assigns from the
 * bundle named in the static block when the class is first loaded. Other code reads the fields
 * directly, so each field name must match a key in the properties file exactly. A field renamed
 * here but not there no longer receives its text.
 */
package org.eclipse.lsp4e.ui;

import org.eclipse.osgi.util.NLS;

/** The plug-in's texts; each field is filled from messages.properties by its name. */
public final class Messages extends NLS {

	/**
	 * Each field's prefix names the area that uses it: InlineCompletion_ for the inline completion
	 * menu and status texts.
	 */
	public static String InlineCompletion_menu_automatic;
	public static String InlineCompletion_menu_keyBindings;
	public static String InlineCompletion_menu_preferences;
	public static String InlineCompletion_moreLines;
	public static String InlineCompletion_noSuggestions;
	public static String InlineCompletion_position;
	public static String InlineCompletion_status;
	public static String InlineCompletion_status_error;
	public static String InlineCompletion_status_fetching;
	public static String InlineCompletion_status_initializing;
	public static String InlineCompletion_status_ready_automatic;
	public static String InlineCompletion_status_ready_manual;
	/**
	 * PreferencesPage_ texts label the inline completion settings on the preference page.
	 */
	public static String PreferencesPage_inlineCompletionAutomatic;
	public static String PreferencesPage_inlineCompletionDelay;
	public static String PreferencesPage_inlineCompletionFollowUp;
	/**
	 * explorer_ texts belong to the explorer: its tabs, server info, server actions, trace
	 * settings and find bar.
	 */
	public static String explorer_clear;
	public static String explorer_clearErrors;
	public static String explorer_clearLogs;
	public static String explorer_clearTooltip;
	public static String explorer_clearTraces;
	public static String explorer_def_contentType;
	public static String explorer_def_id;
	public static String explorer_def_label;
	public static String explorer_def_languageId;
	public static String explorer_def_mappings;
	public static String explorer_def_singleton;
	public static String explorer_def_stopTimeout;
	public static String explorer_emptySelection;
	public static String explorer_enableTrace;
	public static String explorer_findReplace;
	public static String explorer_findReplaceTooltip;
	public static String explorer_find_closeTooltip;
	public static String explorer_find_invalidPattern;
	public static String explorer_find_matchCase;
	public static String explorer_find_matchOf;
	public static String explorer_find_matchResults;
	public static String explorer_find_matchWholeWord;
	public static String explorer_find_nextTooltip;
	public static String explorer_find_noResults;
	public static String explorer_find_placeholder;
	public static String explorer_find_previousTooltip;
	public static String explorer_find_useRegex;
	public static String explorer_global;
	public static String explorer_info_copy;
	public static String explorer_info_copyTooltip;
	public static String explorer_info_definition;
	public static String explorer_info_instance;
	public static String explorer_info_loading;
	public static String explorer_info_notAvailable;
	public static String explorer_info_pid;
	public static String explorer_info_serverInfo;
	public static String explorer_info_startCommand;
	public static String explorer_info_startupTime;
	public static String explorer_info_status;
	public static String explorer_info_traceLevel;
	public static String explorer_info_traceLevelTooltip;
	public static String explorer_pushFold;
	public static String explorer_pushFoldTooltip;
	public static String explorer_restartServer;
	public static String explorer_scrollToEnd;
	public static String explorer_scrollToEndTooltip;
	public static String explorer_showLineNumbers;
	public static String explorer_startServer;
	public static String explorer_stopServer;
	public static String explorer_tabErrors;
	public static String explorer_tabLogs;
	public static String explorer_tabOverview;
	public static String explorer_tabTraces;

	static {
		// The bundle name is a dotted base name resolved next to this class, so
		// messages.properties sits in the same package. Running this in the static initializer
		// fills every field before any caller can read one.
		NLS.initializeMessages("org.eclipse.lsp4e.ui.messages", Messages.class); //$NON-NLS-1$
	}

	/**
	 * Only the static fields are used, so no instance is ever needed.
	 */
	private Messages() {
	}
}
