/*
 * Saves a set of data-binding observables to one file in the data folder and restores them, as
 * plain JSON or AES-encrypted when a password is given. Objects and lists are registered with add,
 * and each change they report calls update. While observing, update snapshots them into a JSON
 * array and writes it on a single background thread. load reads the file and fills the registered
 * objects by position, so they must be registered in the same order as when the file was written.
 * Writes happen only between startObserving and stopObserving.
 */
package sdk.blinkar.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import androidx.databinding.BaseObservable;
import androidx.databinding.Observable;
import androidx.databinding.ObservableArrayList;
import androidx.databinding.ObservableList;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Persister {

    private final String name;
    private final String password;
    private final Context context;

    /**
     * Holds the registered PersisterObservable and PersisterObservableArray instances in add
     * order. An index here is the index of the matching entry in the saved JSON array.
     */
    private ArrayList observables;
    /**
     * While this is false, update writes nothing. load clears it while filling objects and
     * restores it afterwards.
     */
    private boolean observing;

    /**
     * Runs write tasks one at a time in submission order, so the last write to run is the last one
     * queued.
     */
    private Executor singleThreadExecutor;

    public Persister(Context context, String fileName) {
        name = fileName;
        // With no password, the file is written and read as plain JSON.
        password = null;
        this.context = context;
        observables = new ArrayList();
        observing = false;

        singleThreadExecutor = Executors.newSingleThreadExecutor();
    }

    public Persister(Context context, String fileName, String password) {
        name = fileName;
        this.password = password;
        this.context = context;
        observables = new ArrayList();
        observing = false;

        singleThreadExecutor = Executors.newSingleThreadExecutor();
    }

    public String getName() {
        return name;
    }

    public boolean isObserving() {
        return observing;
    }

    public void startObserving() {
        observing = true;
    }

    public void stopObserving() {
        observing = false;
    }

    public ArrayList getObservables() {
        return observables;
    }

    public void setObservables(ArrayList observables) {
        this.observables = observables;
    }

    public void add(PersisterObservable observable) {
        // Single objects need no element class, because load rebuilds them from their runtime
        // class.
        observable.setClasse(null);

        observables.add(observable);

        // Any property change triggers a full rewrite of all registered data. The callback is
        // never removed.
        observable.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                update();
            }
        });

        // Writes at once when already observing; otherwise this call does nothing.
        update();
    }

    public void add(final PersisterObservableArray observables, final Class classe) {
        // load deserializes each saved element of this list as an instance of classe.
        observables.setClasse(classe);

        this.observables.add(observables);

        // Every kind of list change calls update, including the clear and adds done by load.
        observables.addOnListChangedCallback(new ObservableList.OnListChangedCallback() {
            @Override
            public void onChanged(ObservableList sender) {
                update();
            }

            @Override
            public void onItemRangeChanged(ObservableList sender, int positionStart, int itemCount) {
                update();
            }

            @Override
            public void onItemRangeInserted(ObservableList sender, int positionStart, int itemCount) {
                update();
            }

            @Override
            public void onItemRangeMoved(ObservableList sender, int fromPosition, int toPosition, int itemCount) {
                update();
            }

            @Override
            public void onItemRangeRemoved(ObservableList sender, int positionStart, int itemCount) {
                update();
            }
        });

        update();
    }

    public void update() {
        // The registered list and each array are copied here, on the thread that changes them, so
        // the write never reads a list while it is added to or emptied and refilled. Nothing is
        // copied or written while not observing.
        if (!observing)
            return;
        final PersisterObservableArray observablesToJson = new PersisterObservableArray();

        for (Object observable : observables) {
            observablesToJson.add(observable instanceof PersisterObservableArray ? new ArrayList((PersisterObservableArray) observable) : observable);
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // observing is read again when the task runs, so a write still queued when
                // observing stops is dropped.
                if (observing) {
                    try {
                        String json;

                        // Without a password the JSON text is stored as is. Otherwise the file
                        // holds the Base64 of the AES ciphertext.
                        if (password == null)
                            json = new Gson().toJson(observablesToJson);
                        else
                            json = encryptMessage(new Gson().toJson(observablesToJson), password);

                        UtilFiles.writeFile(context, json, name, LorbenorUtils.getDataFolder(context).getAbsolutePath(), true);
                    }
                    catch (Exception e) {
                        // Any failure in serializing, encrypting or writing is only printed. The
                        // task then ends, and no retry follows.
                        e.printStackTrace();
                    }
                }

                return null;
            }

        }.executeOnExecutor(singleThreadExecutor);
    }

    public void load() {
        // The local copy keeps the caller's observing state. stopObserving makes the update calls
        // fired by clear and add below return at once, so loading does not rewrite the file.
        boolean observing = isObserving();
        stopObserving();

        // The file is read on the calling thread.
        String fileJson = UtilFiles.readFromFile(context, name, LorbenorUtils.getDataFolder(context).getAbsolutePath());

        String decryptedText = null;
        ArrayList loadedObservables = null;

        if (!Utils.isNullOrWhiteSpaces(fileJson)) {
            if (password == null)
                decryptedText = fileJson;
            else {
                // Decryption fails on a wrong password or on a file written without one. The error
                // is printed and decryptedText stays null.
                try {
                    decryptedText = decryptMessage(fileJson, password);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (decryptedText != null) {
            try {
                loadedObservables = new Gson().fromJson(decryptedText, new TypeToken<ArrayList<JsonElement>>() {}.getType());
            } catch (Exception e) {}
        }
        else {
            // When there is no decrypted text, the raw file text is parsed instead, so a plain
            // JSON file still loads under a password-set Persister. Parse errors are swallowed and
            // leave nothing loaded.
            try {
                loadedObservables = new Gson().fromJson(fileJson, new TypeToken<ArrayList<JsonElement>>() {}.getType());
            } catch (Exception e) {}
        }

        if (loadedObservables != null) {
            // Entry i goes to observables.get(i). Entries beyond the registered observables are
            // skipped.
            for (int i = 0; i < loadedObservables.size() && i < observables.size(); i++) {
                Object observable = observables.get(i);
                // A null entry in the file leaves the registered object as it is.
                if (observable != null && loadedObservables.get(i) != null) {
                    try {
                        if (observable instanceof PersisterObservableArray) {
                            PersisterObservableArray observableArray = (PersisterObservableArray) observable;

                            // The list is cleared and refilled in file order, with each element
                            // deserialized as the class given to add.
                            observableArray.clear();

                            for (JsonElement element : (JsonArray) loadedObservables.get(i)) {
                                observableArray.add(new Gson().fromJson(element, observableArray.getClasse()));
                            }
                        }
                        else {
                            // The saved fields are read into a new instance of the registered
                            // object's runtime class. That instance is passed, together with the
                            // registered object, to Utils.copyProperties. The registered object
                            // stays in the list.
                            Utils.copyProperties(new Gson().fromJson((JsonElement) loadedObservables.get(i), observable.getClass()), observables.get(i));
                        }
                    }
                    catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The previous observing state is restored, but no write is triggered here.
        if (observing)
            startObserving();
    }

    private static String encryptMessage(String message, String secretKey) throws Exception {
        // The random prefix is 16 characters, which is 16 bytes in UTF-8. It fills exactly the
        // first AES block, so the message itself starts at block two.
        String ivRandom16 = generateRandomIV16();
        String messageWithIV = ivRandom16 + message;

        // The key is the first 32 hex characters of the password's SHA-256. These become 32 bytes,
        // an AES-256 key.
        String secretKeyEncrypt = SHA256(secretKey, 32);
        // This IV is not kept in the output; decryptMessage makes its own.
        String initializationVector = generateRandomIV16();
        byte[] encrypted = encryptDecrypt(messageWithIV, secretKeyEncrypt, EncryptMode.ENCRYPT, initializationVector);
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    private static String decryptMessage(String message, String secretKey) throws Exception {
        String secretKeyDecrypt = SHA256(secretKey, 32);
        // A random IV only garbles the first block, which holds the random prefix dropped below
        String initializationVector = generateRandomIV16();
        byte[] decrypted = encryptDecrypt(message, secretKeyDecrypt, EncryptMode.DECRYPT, initializationVector);
        String messageWithIV = new String(decrypted);
        // Drops the 16-character prefix. The bytes were decoded with the platform default charset.
        return messageWithIV.substring(16, messageWithIV.length());
    }

    /**
     * Returns 16 hex characters. The 16 random bytes give 32 hex digits, and only the first 16,
     * which come from 8 bytes, are kept, so the else branch is always the one taken.
     */
    private static String generateRandomIV16() {
        SecureRandom ranGen = new SecureRandom();
        byte[] randomBytes = new byte[16];
        ranGen.nextBytes(randomBytes);
        StringBuilder result = new StringBuilder();
        for (byte b : randomBytes) {
            result.append(String.format("%02x", b)); //convert to hex
        }
        if (16 > result.toString().length()) {
            return result.toString();
        } else {
            return result.toString().substring(0, 16);
        }
    }

    private static byte[] encryptDecrypt(String textToEncrypt, String encryptionKey, EncryptMode encryptMode, String initializationVector) throws UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // The key and IV strings are copied as UTF-8 bytes into fixed 32- and 16-byte arrays, cut
        // off if longer and zero-filled if shorter. With the callers here both fit exactly, at 32
        // and 16 ASCII characters.
        byte[] keyBytes = new byte[32];
        byte[] ivBytes = new byte[16];

        int len = encryptionKey.getBytes("UTF-8").length;
        if (len > keyBytes.length)
            len = keyBytes.length;

        int ivLength = initializationVector.getBytes("UTF-8").length;
        if (ivLength > ivBytes.length)
            ivLength = ivBytes.length;
        System.arraycopy(encryptionKey.getBytes("UTF-8"), 0, keyBytes, 0, len);
        System.arraycopy(initializationVector.getBytes("UTF-8"), 0, ivBytes, 0, ivLength);

        SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
        if (encryptMode.equals(EncryptMode.ENCRYPT)) {
            cipher.init(Cipher.ENCRYPT_MODE, newKey, ivParameterSpec);
            return cipher.doFinal(textToEncrypt.getBytes("UTF-8"));
        } else {
            cipher.init(Cipher.DECRYPT_MODE, newKey, ivParameterSpec);
            // Decryption takes the Base64 text produced by encryptMessage and decodes it before
            // the cipher runs. A wrong key usually ends in BadPaddingException.
            return cipher.doFinal(Base64.decode(textToEncrypt.getBytes(), Base64.DEFAULT));
        }
    }

    /**
     * Hex-encodes the 32-byte digest into 64 characters and returns its first length characters,
     * or all 64 when length is larger. For a length of 32, that is the first 16 digest bytes.
     */
    private static String SHA256 (String text, int length) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        String resultString;
        MessageDigest md = MessageDigest.getInstance("SHA-256");

        md.update(text.getBytes("UTF-8"));
        byte[] digest = md.digest();

        StringBuilder result = new StringBuilder();
        for (byte b : digest) {
            result.append(String.format("%02x", b)); //convert to hex
        }
        if (length > result.toString().length()) {
            resultString = result.toString();
        } else {
            resultString = result.toString().substring(0, length);
        }
        return resultString;
    }

    private enum EncryptMode {
        ENCRYPT, DECRYPT
    }

    /**
     * A list whose classe names the element type load uses when rebuilding items.
     */
    public static class PersisterObservableArray extends ObservableArrayList {
        private Class classe;

        public Class getClasse() {
            return classe;
        }

        public void setClasse(Class classe) {
            this.classe = classe;
        }
    }

    /**
     * A bindable object; add sets its classe to null.
     */
    public static class PersisterObservable extends BaseObservable {
        private Class classe;

        public Class getClasse() {
            return classe;
        }

        public void setClasse(Class classe) {
            this.classe = classe;
        }
    }
}
