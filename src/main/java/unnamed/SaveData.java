package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A record store whose records hold strings.
 */
public class SaveData {
   private RecordStore store;

   /**
    * Creates the store when it is missing.
    */
   public void open(String name) throws RecordStoreException {
      this.store = RecordStore.openRecordStore(name, true);
   }

   public boolean hasRecord(int id) throws RecordStoreException {
      try {
         this.store.getRecordSize(id);
         return true;
      } catch (InvalidRecordIDException e) {
         return false;
      }
   }

   public String readRecord(int id) throws Exception {
      byte[] data = this.store.getRecord(id);
      return data == null ? "" : new String(data, "UTF-8");
   }

   /**
    * Sets the record, or adds one when the id is not there yet.
    */
   public void writeRecord(int id, String text) throws Exception {
      byte[] data = text.getBytes("UTF-8");
      if (this.hasRecord(id)) {
         this.store.setRecord(id, data, 0, data.length);
      } else {
         this.store.addRecord(data, 0, data.length);
      }
   }

   public void close() throws RecordStoreException {
      this.store.closeRecordStore();
   }
}
