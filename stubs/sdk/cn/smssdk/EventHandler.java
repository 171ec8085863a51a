// Stand-in for the SMS verification SDK's EventHandler: receives the results of SMSSDK requests.
package cn.smssdk;

public abstract class EventHandler {

	public void afterEvent(int event, int result, Object data) {
	}
}
