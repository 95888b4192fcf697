/**
 * An empty constant array of labels is its only member.
 */
interface Listener
{
	String[] labels = {};
}
