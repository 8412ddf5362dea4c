// Stand-in for the host's simple (non-reference) runtime property, such as a primary key.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
