// Stand-in for camlib's CamMsgListener, a type Ipcamera names; nothing calls it.
package com.solbevex.camlib;

import java.io.Serializable;

public interface CamMsgListener extends Serializable {
}
