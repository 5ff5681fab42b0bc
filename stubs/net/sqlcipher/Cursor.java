// Stand-in for SQLCipher for Android (served only as an AAR with native libraries): its Cursor type,
// an android.database.Cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
