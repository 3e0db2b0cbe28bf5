package com.miletec.carcloud.serv;

//자기자신이 속한 Runloop(Looper)을 가진 worker thread에서 실행되어야 하는 부분임을 명시하기 위한 아노테이션.
//(아노테이션을 붙였다고 스레드가 되는것은 아니고, 명시성만을 위해 붙여놓은것)
public @interface MainWorkerThread {}
