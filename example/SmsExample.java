/*
 * Takes username, password, targets and message as the four arguments, prints the balance
 * response, then sends the message with the last two options empty.
 */
import com.welrimex.api.SmsClient;

/**
 * 示例：查询余额并发送短信，打印每次响应
 * java -cp 002_api/target/classes example/SmsExample.java USERNAME PASSWORD TARGETS MESSAGE
 */
public class SmsExample {

	public static void main(String[] args) throws Exception {
		String username = args[0], password = args[1], targets = args[2], message = args[3];
		System.out.println("checkBalance: " + SmsClient.checkBalance(username, password));
		System.out.println("sendsms: " + SmsClient.sendsms(username, password, message, targets, "", ""));
	}
}
