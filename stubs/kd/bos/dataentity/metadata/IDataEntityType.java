// Stand-in for the host's data entity type: a named type of runtime or metadata objects.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
