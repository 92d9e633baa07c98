// Small replacement of okio's Timeout in bytes.io's own package: Sink and Source only name it as
// the type their timeout() returns.
package bytes.io;

public class Timeout {
}
