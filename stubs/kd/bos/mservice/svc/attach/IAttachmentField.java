// Stand-in for the host's attachment field, whose files are kept in a table of their own.
package kd.bos.mservice.svc.attach;

public interface IAttachmentField {

    String getTableName();
}
