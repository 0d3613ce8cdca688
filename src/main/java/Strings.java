/**
 * Stand-in for the outside launcher service's text table: only the title that the project's files
 * read.
 */
final class Strings
	 {
	/**
	 * Title of the wait form and the error alerts.
	 */
	static final String menuTitle = "Menu";
}
