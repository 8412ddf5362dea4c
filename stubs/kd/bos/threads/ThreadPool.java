// Stand-in for the host's thread pool. Its tasks run at once, in the calling thread, under the
// request context handed to it, so a run ends with all its tasks done.
package kd.bos.threads;

import kd.bos.context.RequestContext;

public class ThreadPool {

    public void execute(Runnable task, RequestContext context) {
        RequestContext caller = RequestContext.get();
        RequestContext.set(context);
        try {
            task.run();
        } finally {
            RequestContext.set(caller);
        }
    }
}
