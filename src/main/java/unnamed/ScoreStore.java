package unnamed;

/**
 * The banked bean points, kept in a record store across starts.
 */
public class ScoreStore {
   private static String storeName;
   private static int recordId;
   private static int points;
   private static SaveData store = new SaveData();

   public ScoreStore(Main midlet) {
   }

   /**
    * Names where the points are kept, the store of this game id and the record in it, and reads
    * them.
    */
   public static void setup(int gameId, int record) {
      storeName = "points" + gameId;
      recordId = record;
      loadPoints();
   }

   /**
    * Reads the points from the store; 0 when none are kept yet.
    */
   public static int loadPoints() {
      try {
         store.open(storeName);
         points = store.hasRecord(recordId) ? Integer.parseInt(store.readRecord(recordId)) : 0;
         store.close();
      } catch (Exception e) {
         System.out.println(e + "");
      }

      return points;
   }

   public static void savePoints(int value) {
      points = value;

      try {
         store.open(storeName);
         store.writeRecord(recordId, String.valueOf(value));
         store.close();
      } catch (Exception e) {
         System.out.println(e + "");
      }
   }

   public static int getPoints() {
      return points;
   }
}
