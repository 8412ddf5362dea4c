// Stand-in for the host's user-defined function of the expression engine.
package kd.bos.entity.function;

public interface BOSUDFunction {

    String getName();

    Object call(Object... params);
}
