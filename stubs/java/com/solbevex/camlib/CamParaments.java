// Stand-in for camlib's CamParaments, a type Ipcamera names; nothing reads its members.
package com.solbevex.camlib;

import java.io.Serializable;

public class CamParaments implements Serializable {
}
