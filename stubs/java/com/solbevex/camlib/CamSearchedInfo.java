// Stand-in for camlib's CamSearchedInfo, a type Ipcamera names; nothing reads its members.
package com.solbevex.camlib;

import java.io.Serializable;

public class CamSearchedInfo implements Serializable {
}
