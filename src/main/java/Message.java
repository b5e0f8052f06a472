/**
 * Holds an int type code together with any data object, kept as given.
 */
final class Message
{
	int type;
	Object data;

	Message(int i_type, Object o_data)
	{
		type = i_type;
		data = o_data;
	}
}
