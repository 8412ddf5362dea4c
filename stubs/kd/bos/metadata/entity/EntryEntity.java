// Stand-in for the host's metadata of an entry (a table of rows inside a form).
package kd.bos.metadata.entity;

public class EntryEntity<T> extends Entity<T, Object> {
}
