/*
 * Exercises SecureFileIO and a contact database, logging round-trip results and millisecond
 * timings. testSecureFileIO runs four checks in order: an in-memory encrypt and decrypt, a string
 * encrypted to a file with a password and read back, raw bytes encrypted to the same file path,
 * then database count, delete, insert, update and query steps. The two file checks share one path
 * and password.
 */
package vkey.android.vtap;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.caldefen.securefileio.SecureFileIO;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class SecureFileIOTest {

    private static final String TAG = "SecureFileIOTest";

    private void testDB(Context context) {
        DatabaseHandler db = new DatabaseHandler(context);

        // Total Read Time
        long startTime = System.currentTimeMillis();
        // Each step's time is measured from a fresh start time, and the delete and add loops reset
        // it after every call, so Delete# and Add# figures are single-call times, not running
        // totals.
        int count = db.getContactsCount();
        Log.i("[securefileIO]", "total Record:" + count);

        Log.i("[securefileIO]", "total Time(Count):" + (System.currentTimeMillis() - startTime));

        // total deleting time
        startTime = System.currentTimeMillis();
        Log.i("[securefileIO]", "Start Time ----- Deleting:" + startTime);
        // Existing contacts are deleted one by one before the five inserts below.
        if (count > 0) {
            List<Contact> contacts = db.getAllContacts();
            for (Contact cn : contacts) {
                db.deleteContact(cn);
                Log.i("[securefileIO]", "total Time(Delete#" + cn.getID() + "):" + (System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
            }
        }

        // total Insert time
        startTime = System.currentTimeMillis();
        Log.i("[securefileIO]", "Start Time ----- Insert:" + startTime);
        List<Contact> listContacts = new ArrayList<>();
        listContacts.add(new Contact(1, "Alpha01242142140214824188902141428241890", "9100000000"));
        listContacts.add(new Contact(2, "Bravo2149419890148982412149012079790421", "9199999999"));
        listContacts.add(new Contact(3, "Charlie214724192419919421971249797421", "9522222222"));
        listContacts.add(new Contact(4, "Delta12479794217994214124127912479", "9533333333"));
        // Contacts 4 and 5 share a phone number but differ in id and name.
        listContacts.add(new Contact(5, "Delta124907792417942179792149712497907412", "9533333333"));
        for (Contact c : listContacts) {
            db.addContact(c);
            Log.i("[securefileIO]", "total Time(Add#" + c.getID() + "):" + (System.currentTimeMillis() - startTime));
            startTime = System.currentTimeMillis();
        }

        // total update time
        startTime = System.currentTimeMillis();
        Log.i("[securefileIO]", "Start Time ----- Updating:" + startTime);
        Contact c1 = listContacts.get(0);
        // Updates contact 1 with the values it was just inserted with, so this times the call
        // rather than a real change.
        db.updateContact(c1);
        Log.i("[securefileIO]", "total Time(Update):" + (System.currentTimeMillis() - startTime));

        // total query contacts time
        startTime = System.currentTimeMillis();
        Log.i("[securefileIO]", "Start Time ----- Querying:" + startTime);
        List<Contact> queriedContacts = db.getAllContacts();
        // Logs how many contacts the table holds after the deletes and the five adds.
        Log.i("[securefileIO]", "Query count:" + queriedContacts.size());
        Log.i("[securefileIO]", "total Time(Query):" + (System.currentTimeMillis() - startTime));
    }

    private void testData() {

        String message = "Quick brown fox jumps over the lazy dog. 1234567890 some_one@somewhere.com";
        // getBytes and new String both use the platform default charset, so the bytes decode back
        // to the same text on the same device.
        byte[] inputData = message.getBytes();

        // test decryptionData & encryptionData without password
        byte[] encryptedData = SecureFileIO.encryptData(inputData);
        byte[] decryptedData = SecureFileIO.decryptData(encryptedData);

        String decryptedString = new String(decryptedData);

        // SUCCESS only when the decrypted bytes decode to exactly the original message.
        Log.i("[securefileIO]", "testData() " + (message.equals(decryptedString) ? "SUCCESS" : "FAILED"));
    }

    /**
     * UnsupportedEncodingException is a subclass of IOException, which testSecureFileIO catches.
     */
    private void testFile(Context context) throws UnsupportedEncodingException {
        // encrypt a string to file then decrypt it back to string
        String message  = "Quick brown fox jumps over the lazy dog. 1234567890 some_one@somewhere.com";

        String path = context.getFilesDir().getAbsolutePath() + "/encryptedFile.txt";
        SecureFileIO.encryptString(message, path, "P@ssw0rd", false);
        // decryptString is given the same path and password the string was encrypted with.
        String receivedMessage = SecureFileIO.decryptString(path, "P@ssw0rd");
        Log.i("[securefileIO]", "testFile() " + (message.equals(receivedMessage) ? "SUCCESS" : "FAILED"));
    }

    private void testFileDataBlock(Context context) {
        String message  = "Quick brown fox jumps over the lazy dog. 1234567890 some_one@somewhere.com";
        byte[] inputData = message.getBytes();
        String path = context.getFilesDir().getAbsolutePath() + "/encryptedFile.txt";
        SecureFileIO.encryptData(inputData, path, "P@ssw0rd", false);
        byte[] decryptedData = SecureFileIO.decryptFile(path, "P@ssw0rd");
        // Unlike testData, nothing is compared here: both strings are logged under the testFile
        // label to be checked by eye.
        String decryptedString = new String(decryptedData);


        Log.i("[securefileIO]", "testFile() input: " + new String(inputData));
        Log.i("[securefileIO]", "testFile() decryptedString: " + decryptedString);
    }

    public void testSecureFileIO(View view, Context context) {
        // Any IOException skips the remaining steps; for example, a failure in testFile skips
        // testFileDataBlock and testDB, and other exception types are not caught.
        try {

            testData();
            testFile(context);
            testFileDataBlock(context);

            testDB(context);


        } catch (IOException e) {
            Log.i(TAG, "[testSecureFileIO] " + e.getMessage());
        }
    }

}
