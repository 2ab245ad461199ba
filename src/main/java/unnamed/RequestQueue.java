/*
 * Runs network and record requests on one background thread that the constructor starts. Each
 * enqueue method appends four things under the object lock: an operation code, a listener, a
 * '|'-packed string payload and a sequence id. It then wakes the worker. run() removes the oldest
 * entry, unpacks the payload, calls a PacketBuffer routine and reports the outcome to the
 * listener. Listener callbacks run on the worker thread and are skipped once stopRequested is set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class RequestQueue implements Runnable {
	/**
	 * run() tests these codes with ==, which compares object identity, so opQueue must hold
	 * exactly these shared Integer objects; a new Integer with the same value would match no
	 * branch.
	 */
	private static final Integer OP_RECORD = new Integer(-1);
	private static final Integer OP_NICKNAME = new Integer(-2);
	private static final Integer OP_SEND_VALUE = new Integer(-4);
	private static final Integer OP_RECOMMENDATIONS = new Integer(-5);
	private static final Integer OP_LOOKUP = new Integer(-6);
	private static final Integer OP_SUBMIT = new Integer(-7);
	private static final Integer OP_QUERY = new Integer(-8);
	/**
	 * Static, so the ids handed out keep rising across every RequestQueue instance; each enqueue
	 * method pre-increments it while holding its lock.
	 */
	private static int requestCounter = 0;
	/**
	 * The four vectors run in parallel: element i of each describes the same request. They are
	 * only appended to or trimmed at index 0 together, always under this object's lock.
	 */
	private Vector opQueue = new Vector();
	private Vector listenerQueue = new Vector();
	private Vector dataQueue = new Vector();
	private Vector idQueue = new Vector();
	/**
	 * Volatile so the worker sees it without locking. It is checked after every blocking call, so
	 * no callback follows a stop. A worker blocked in wait() only notices it after a notify or an
	 * interrupt.
	 */
	public volatile boolean stopRequested = false;

	/**
	 * The payload is name followed by '|0'. run() splits at the first '|' and passes 0 as the
	 * 'from' argument of PacketBuffer.openRecord.
	 */
	public final synchronized void enqueueRecord(String name, int value, GameListener listener) {
		opQueue.addElement(OP_RECORD);
		listenerQueue.addElement(listener);
		dataQueue.addElement(new StringBuffer().append(name).append("|").append(String.valueOf(0)).toString());
		idQueue.addElement(new Integer(++requestCounter));
		// Wakes the worker if it is waiting in run() on an empty queue.
		notify();
	}

	/**
	 * The payload is only the decimal id, with no '|'. run() therefore takes its no-pipe branch
	 * and calls sendValue with a null second argument.
	 */
	public final synchronized void enqueueIdRequest(int id, String name, GameListener listener) {
		opQueue.addElement(OP_SEND_VALUE);
		listenerQueue.addElement(listener);
		dataQueue.addElement(Integer.toString(id));
		idQueue.addElement(new Integer(++requestCounter));
		notify();
	}

	public final synchronized void enqueueNickname(GameListener listener) {
		opQueue.addElement(OP_NICKNAME);
		listenerQueue.addElement(listener);
		dataQueue.addElement(null);
		idQueue.addElement(new Integer(++requestCounter));
		notify();
	}

	public final synchronized void enqueueRecommendations(GameListener listener) {
		opQueue.addElement(OP_RECOMMENDATIONS);
		listenerQueue.addElement(listener);
		dataQueue.addElement(null);
		idQueue.addElement(new Integer(++requestCounter));
		notify();
	}

	/**
	 * With a subKey the payload becomes 'key|subKey'. run() splits at the last '|', so a pipe
	 * inside key still leaves subKey whole: key "a|b" with subKey "c" gives value "a|b" and param
	 * "c". Without a subKey, a pipe inside key is split the same way.
	 */
	public final synchronized void enqueueLookup(String key, String subKey, GameListener listener) {
		opQueue.addElement(OP_LOOKUP);
		listenerQueue.addElement(listener);
		if (subKey != null) {
			key = new StringBuffer().append(key).append("|").append(subKey).toString();
		}

		dataQueue.addElement(key);
		idQueue.addElement(new Integer(++requestCounter));
		notify();
	}

	/**
	 * The returned value is read before the lock is released, so it is the id given to this
	 * request and matches the requestId later passed to onQueryAnswered.
	 */
	public final synchronized int enqueueRequest(int id, String name, GameListener listener) {
		opQueue.addElement(OP_QUERY);
		listenerQueue.addElement(listener);
		dataQueue.addElement(new StringBuffer().append(String.valueOf(id)).append("|").append(name).toString());
		idQueue.addElement(new Integer(++requestCounter));
		notify();
		return requestCounter;
	}

	/**
	 * Builds 'id|name' or 'id|name|value'. run() splits at the first two pipes, so a '|' inside
	 * value stays in the value part, but one inside name moves the split.
	 */
	public final synchronized int enqueueTagged(int id, String name, String value, GameListener listener) {
		opQueue.addElement(OP_SUBMIT);
		listenerQueue.addElement(listener);
		String data = new StringBuffer().append(String.valueOf(id)).append("|").append(name).toString();
		if (value != null) {
			data = new StringBuffer().append(data).append("|").append(value).toString();
		}
		dataQueue.addElement(data);
		idQueue.addElement(new Integer(++requestCounter));
		notify();
		return requestCounter;
	}

	// Worker loop: takes one queued request at a time and reports the result to its listener.
	public final void run() {
		while (!stopRequested) {
			Integer operation;
			GameListener listener;
			String data;
			int requestId;
			// Only the dequeue holds the lock. The network work below runs outside it, so enqueue
			// calls are not held up by slow I/O.
			synchronized (this) {
				while (opQueue.size() == 0) {
					try {
						// wait() releases the lock until notify. An interrupt is ignored, and the
						// loop then rechecks both the stop flag and the queue size.
						wait();
					} catch (InterruptedException e) {
					}

					if (stopRequested) {
						return;
					}
				}

				// Index 0 holds the oldest request, so requests are served first in, first out.
				operation = (Integer) opQueue.elementAt(0);
				listener = (GameListener) listenerQueue.elementAt(0);
				data = (String) dataQueue.elementAt(0);
				requestId = ((Integer) idQueue.elementAt(0)).intValue();
				opQueue.removeElementAt(0);
				listenerQueue.removeElementAt(0);
				dataQueue.removeElementAt(0);
				idQueue.removeElementAt(0);
			}

			if (operation == OP_RECORD) {
				int pipe = data.indexOf("|");
				String listName = data.substring(0, pipe);
				// The text after '|' goes to parseInt; a NumberFormatException is not caught and
				// ends this thread.
				int from = Integer.parseInt(data.substring(pipe + 1));
				// A null stream, or a readFrom result below 0, leads to onRecordFailed unless a
				// stop was requested meanwhile.
				DataInputStream dis = PacketBuffer.openRecord(from, 10, listName);
				if (dis != null) {
					PacketBuffer netBuffer = new PacketBuffer(false, false);
					if (netBuffer.readFrom(dis) > -1 && !stopRequested) {
						listener.onRecordReceived(requestId, netBuffer, listName, from);
						continue;
					}
				}

				if (!stopRequested) {
					listener.onRecordFailed(requestId);
					continue;
				}
			} else if (operation == OP_NICKNAME) {
				StringBuffer recvBuffer = new StringBuffer();
				// fetchNickname fills recvBuffer. A result above 0 counts as success; 0 or a
				// negative code is passed on to onNicknameFailed.
				int result = PacketBuffer.fetchNickname("nickname", recvBuffer);
				if (!stopRequested) {
					if (result > 0) {
						listener.onNicknameReceived(requestId, recvBuffer.toString());
					} else {
						listener.onNicknameFailed(requestId, result);
					}
				}
				continue;
			} else if (operation == OP_RECOMMENDATIONS) {
				// Exchange: send the command string, read a status int, and only when it is
				// positive read a count followed by that many UTF strings. Any exception,
				// including the IOException thrown for a negative count, sets items to null and
				// reports failure. A status of 0 or less also leaves items null.
				DataOutputStream outputStream = null;
				Vector items = null;
				DataInputStream inputStream = null;
				HttpConnection connection = null;
				try {
					connection = PacketBuffer.openConnection();
					outputStream = PacketBuffer.openOutputStream(connection, 1);
					outputStream.writeUTF("M7RecommendGame");
					inputStream = PacketBuffer.openInputStream(connection);
					if (inputStream.readInt() > 0) {
						int count = inputStream.readInt();
						if (count < 0) {
							throw new IOException();
						}

						items = new Vector();

						for (int i = 0; i < count; ++i) {
							items.addElement(inputStream.readUTF());
						}
					}
				} catch (Exception e) {
					items = null;
				} finally {
					// The streams and the connection are closed separately, each swallowing its
					// own IOException, so one failing close does not skip the others.
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e1) {
						}
					}

					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e2) {
						}
					}

					if (connection != null) {
						try {
							connection.close();
						} catch (IOException e3) {
						}
					}

				}

				if (!stopRequested) {
					if (items == null) {
						listener.onRecommendationsFailed(requestId);
						continue;
					}

					listener.onRecommendationsReceived(requestId, items);
					continue;
				}
			} else if (operation == OP_QUERY) {
				// The payload is 'id|name' or 'id|name|extra'. For example, '7|top|5' gives
				// idParam 7, value "top" and valueParam "5", while '7|top' leaves valueParam null.
				StringBuffer recvBuffer = new StringBuffer();
				int firstPipe = data.indexOf("|");
				int secondPipe = data.indexOf("|", firstPipe + 1);
				String valueParam = null;
				int idParam = Integer.parseInt(data.substring(0, firstPipe));
				String value = data.substring(firstPipe + 1);
				if (secondPipe != -1) {
					value = data.substring(firstPipe + 1, secondPipe);
					valueParam = data.substring(secondPipe + 1);
				}

				int result = PacketBuffer.fetchTagged(idParam, value, valueParam, recvBuffer);
				if (!stopRequested) {
					// Only a result of 0 or more reaches the listener; a negative result ends this
					// request with no callback.
					if (result >= 0) {
						listener.onQueryAnswered(requestId, result, recvBuffer.toString());
					}
				}
				continue;
			} else if (operation == OP_LOOKUP) {
				// Splits at the final pipe. Without a pipe, the whole payload is the value and
				// valueParam stays null.
				int pipe = data.lastIndexOf('|');
				String valueParam = null;
				String value = data;
				if (pipe >= 0) {
					value = data.substring(0, pipe);
					valueParam = data.substring(pipe + 1);
				}

				StringBuffer recvBuffer = new StringBuffer();
				int result = PacketBuffer.fetchLookup(value, valueParam, recvBuffer);
				if (!stopRequested) {
					String text = recvBuffer.toString();
					// A result of 0 or less goes to onLookupRefused together with any text
					// received. A positive result passes the looked-up value and the reply text.
					if (result <= 0) {
						listener.onLookupRefused(requestId, text, result);
						continue;
					}

					listener.onLookupAccepted(requestId, value, text);
				}
				continue;
			} else if (operation == OP_SEND_VALUE) {
				int pipe = data.indexOf("|");
				String valueParam = null;
				int idParam;
				// Payloads from enqueueIdRequest contain no '|', so they take the else branch.
				if (pipe != -1) {
					idParam = Integer.parseInt(data.substring(0, pipe));
					valueParam = data.substring(pipe + 1);
				} else {
					idParam = Integer.parseInt(data);
				}

				int result = PacketBuffer.sendValue(idParam, valueParam);
				if (!stopRequested) {
					// A sendValue result of 0 or less is a refusal. A positive result reports the
					// parsed id back.
					if (result <= 0) {
						listener.onValueRefused(requestId);
					} else {
						listener.onValueAccepted(requestId, idParam);
					}
				}
				continue;
			} else if (operation == OP_SUBMIT) {
				StringBuffer recvBuffer = new StringBuffer();
				// Parsed the same way as the query branch and sent through the same fetchTagged
				// call, but here a negative result is reported through onSubmitFailed.
				int firstPipe = data.indexOf("|");
				String valueParam = null;
				int secondPipe = data.indexOf("|", firstPipe + 1);
				int idParam = Integer.parseInt(data.substring(0, firstPipe));
				String value = data.substring(firstPipe + 1);
				if (secondPipe != -1) {
					value = data.substring(firstPipe + 1, secondPipe);
					valueParam = data.substring(secondPipe + 1);
				}

				int result = PacketBuffer.fetchTagged(idParam, value, valueParam, recvBuffer);
				if (!stopRequested) {
					if (result >= 0) {
						listener.onSubmitAnswered(requestId, result, recvBuffer.toString());
						continue;
					}

					listener.onSubmitFailed(requestId);
				}
			}
		}

	}

	/**
	 * The worker starts before the constructor returns and blocks in wait() until the first
	 * enqueue, because the queues start empty.
	 */
	public RequestQueue() {
		new Thread(this).start();
	}
}
