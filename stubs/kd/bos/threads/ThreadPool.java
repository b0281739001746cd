// Stand-in for the kd.bos platform, the host program this code runs in: a plain in-memory version.
package kd.bos.threads;

import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * @Description 固定大小的守护线程池
 **/
public class ThreadPool {

	private final ExecutorService executor;
	private final Queue<Future<?>> submitted = new ConcurrentLinkedQueue<>();

	ThreadPool(int size) {
		executor = Executors.newFixedThreadPool(size, r -> {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		});
	}

	public void submit(Callable<?> task) {
		submitted.add(executor.submit(task));
	}

	/**
	 * @Description 等到已提交的任务都结束，不关闭线程池；任务抛出的异常在这里抛出
	 **/
	public void awaitTasks() throws Exception {
		for (Future<?> future; (future = submitted.poll()) != null;) {
			future.get();
		}
	}
}
