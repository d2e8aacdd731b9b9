/*
 * Runs a handful of library calls and prints each result: one task, several tasks gathered with
 * all, a task mapped over a list, a piped task, and a delayed supplier whose result is forwarded
 * into a Deferred.
 */
import java.time.Duration;
import java.util.List;

import org.vallelor.Async;
import org.vallelor.internal.ExecutionService;
import org.vallelor.thenables.Deferred;

/**
 * Short example of the library, run against the built jar
 */
public class Example {
	
	public static void main(String[] args) {
		System.out.println("task: " + Async.task(() -> 6 * 7).await().get());
		System.out.println("tasks: " + Async.tasks(() -> "a", () -> "b", () -> "c").all().await().get());
		System.out.println("squares: " + Async.tasks(List.of(1, 2, 3), x -> x * x).all().await().get());
		System.out.println("pipe: " + Async.task(() -> "async").pipe(String::length).await().get());
		
		long start = System.nanoTime();
		Deferred<Long> delayed = Async.deferred();
		// The delayed supplier measures milliseconds from start to its own run, and then hands
		// that number to the Deferred so the main thread can block on it.
		Async.delay(Duration.ofMillis(100), () -> (System.nanoTime() - start) / 1_000_000).then(delayed::resolve);
		System.out.println("delay: ran after " + delayed.await().get() + " ms");
		
		// Called after the last await has returned.
		ExecutionService.shutdown();
	}
	
}
