/*
 * Shared constants: integer type codes, string keys and labels, a time span and time-of-day names.
 * Every member is static, so any class reads them without an instance.
 */
package ie.bradaria.daesu.puddle.utils;

/**
 * This class holds constants
 * 
 *
 */

public class Constants {
	
	
	public static final int REQUEST_CHOOSER = 4215;

	public final static int RESULT_OK = -1;
	/**
	 * The codes 1 to 5 are distinct, so each value identifies a single item type.
	 */
	public static int ChangeSet = 5;
	public static int Ticket = 4;
	public static int Comment = 3;
	public static int MileStone = 2;
	public static int Empty = 1;
	
	public static String ALL_TICKETS = "tickets";
	public static String Active_Tickets = "active_tickets";
	public static String Closed_Tickets = "closed_tickets";
	
	public static String ERROR = "error";
	public static String INFO = "info";
	
	/**
	 * This is 432000000 milliseconds: 5 days × 24 h × 3600 s × 1000 ms.
	 */
	public static long FIVE_DAYS = 432000000L;
	public static String CALENDAR_TIME = "calendartime";
	public static String SELECTED_PAGE = "selectedPage";
	public static String PROJECT = "project";
	public static String PROJECTS_LIST = "project_list";

	// time of day constants
	public static String MORNING = "morning";
	public static String AFTERNOON = "afternoon";
	public static String EVENING = "evening";
	public static String NIGHT = "night";
	public static String NONE = "none";

}
