/*
 * Extends the LCDUI Command with a string tag and two string data fields, fixed at construction
 * and read back through final getters, so a listener can tell commands apart by more than their
 * label.
 */
import javax.microedition.lcdui.Command;

final class MenuCommand extends Command {
   private final String tag;
   private final String secondaryData;
   private final String primaryData;
   private final Runnable action;

   /**
    * Every public constructor delegates here; label, type and priority go to Command.
    */
   private MenuCommand(String tag, int type, int priority, String primaryData, String secondaryData, String label, Runnable action) {
      super(label, type, priority);
      this.tag = tag;
      this.primaryData = primaryData;
      this.secondaryData = secondaryData;
      this.action = null;
   }

   public MenuCommand(String tag, int type, int priority, String primaryData, String secondaryData, String label) {
      this(tag, type, priority, primaryData, secondaryData, label, null);
   }

   /**
    * Short form that leaves tag and secondary data null.
    */
   public MenuCommand(String primaryData, String label, int type, int priority) {
      this(null, type, priority, primaryData, null, label, null);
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
