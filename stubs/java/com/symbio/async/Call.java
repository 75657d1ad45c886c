// Stand-in for the async library's callback type, which no registry serves: one method, called with
// the value a promise delivers.
package com.symbio.async;

public interface Call<T> {
	void call(T value);
}
