package weblogic.workarea;

import java.io.IOException;

/**
 * Where work contexts are written for sending.
 */
public interface WorkContextOutput
{
  /**
   * The receiver must read values back in the order they were written.
   */
  void writeUTF(String s) throws IOException;

  void writeInt(int i) throws IOException;
}
