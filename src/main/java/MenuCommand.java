import javax.microedition.lcdui.Command;

final class MenuCommand extends Command {
   private final String tag;
   private final String secondaryData;
   private final String primaryData;
   private final Runnable action;

   private MenuCommand(String label, int type, int priority, String primaryData, String secondaryData, String tag, Runnable action) {
      // The value passed in as tag becomes the Command label, while getTag returns the first
      // argument.
      super(tag, type, priority);
      this.tag = label;
      this.primaryData = primaryData;
      this.secondaryData = secondaryData;
      // The action is always stored as null, so getAction always returns null.
      this.action = null;
   }

   public MenuCommand(String tag, int type, int priority, String primaryData, String secondaryData, String label) {
      this(tag, type, priority, primaryData, secondaryData, label, null);
   }

   public MenuCommand(String title, String tag, int type, int priority) {
      this(null, type, priority, title, null, tag, null);
   }

   public final String getTag() {
      return this.tag;
   }

   public final String getSecondaryData() {
      return this.secondaryData;
   }

   public final String getPrimaryData() {
      return this.primaryData;
   }

   public final Runnable getAction() {
      return this.action;
   }
}
