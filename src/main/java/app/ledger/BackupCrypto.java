package app.ledger;

/** Password encryption of backups. */
public abstract class BackupCrypto {
    public static byte[] encrypt(byte[] plain, char[] password) throws Exception {
        throw new UnsupportedOperationException("encrypt");
    }
}
