/*
 * Holds the fixed strings used for Google Analytics tracking. These are a screen name, the click
 * action, event categories, and the event names for each category, grouped by area of the app.
 */
package se.garleza.client.google_analytics;

/**
 * Holds only static final String fields. These are compile-time constants that get inlined into
 * the classes using them, so a changed value takes effect there only after those classes are
 * recompiled.
 */
public class KPGoogleAnalyticsConstant {
    public static final String EVENT_ACTION_CLICK = "click";

    public static final String VIEW_NAME_TEAM_COMPETITION = "ViewCompetitionChoices";

    /**
     * Each EVENT_CATEGORY_ constant is followed by the EVENT_NAME_ constants for the same area of
     * the app.
     */
    public static final String EVENT_CATEGORY_START_PAGE = "Start Page";
    public static final String EVENT_NAME_SELECT_GROUP_TRAINING = "Gruppträning";
    public static final String EVENT_NAME_SELECT_TEAM_SPORTS = "Lagidrott";
    public static final String EVENT_NAME_SELECT_UPCOMING_ACTIVITY = "Kommande aktiviteter";
    public static final String EVENT_NAME_SELECT_ABOUT_GARLEZA = "Om Garleza";
    public static final String EVENT_NAME_SELECT_ABOUT_ASSOCIATION = "Om Föreningen";

    /**
     * This category has no EVENT_NAME_ constants of its own in this class.
     */
    public static final String EVENT_CATEGORY_SELECT_ASSOCIATION = "Välj Förening";

    public static final String EVENT_CATEGORY_GROUP_TRAINING = "Group Training";
    public static final String EVENT_NAME_GROUP_BOOK = "Boka";
    public static final String EVENT_NAME_GROUP_CANCEL = "Avboka";

    public static final String EVENT_CATEGORY_TEAM_SPORTS = "Team Sports";
    public static final String EVENT_NAME_TEAM_LEAGUE_TABLE = "Serietabell";
    public static final String EVENT_NAME_TEAM_MATCH_SCHEDULE = "Spelschema";
    public static final String EVENT_NAME_TEAM_RESULTS = "Resultat";
    public static final String EVENT_NAME_TEAM_REPORT_RESULTS = "Rapportera resultat";
    public static final String EVENT_NAME_TEAM_COMBINED_MATCH_SCHEDULE_AND_RESULT = "Combined Spelschema and Resultat";
    public static final String EVENT_NAME_TEAM_TOP_SCORE = "Poängliga";
    public static final String EVENT_NAME_TEAM_ADD_TO_FAVORITE = "Lägg till min sida";

    /**
     * The footer group ends the class, with one name per footer entry.
     */
    public static final String EVENT_CATEGORY_FOOTER = "Footer";
    public static final String EVENT_NAME_FOOTER_HOME = "Hem";
    public static final String EVENT_NAME_FOOTER_PRESSBYRAN = "Pressbyrån";
    public static final String EVENT_NAME_FOOTER_MY_PAGE = "Min Sida";

}
