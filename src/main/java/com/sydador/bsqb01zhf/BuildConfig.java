package com.sydador.bsqb01zhf;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.sydador.bsqb01zhf";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "B";
    public static final int GAME_ID = 2;
    public static final String SDK_DIRECTION = "1";
    public static final String SDK_NAME = "爆射奇兵【0.1折】（渠道1专服）";
    public static final String SDK_SHORT_NAME = "bsqbldyzqd1zf";
    public static final String SERVER_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAu7WaAv4/wzDCs4C6UGI7MyRETF0qDq3QJZhQz8jFdCtIRFM6iMoFncPYRxz2hS3KKcdCX1dUz81ITj772AKR91XXiBEz7OMmsYD5qTOtfQ2r7g6S6JJ2txgzDnXZ8C/UtpEHDo7xYf8CXo2y5JFm3qoSJ/UR1ArciJ1wN24TZYvuuR0e3p51C2XusbuR15tMX0l0E0eKkbX9SVwud3yxusIVdQ12XQlaPuWtsO60zfhQ+IXy7OCiPTf/b/DOxl/jxbN8R5hbY6zXVCArOXojeQv0y8xjVW3a+pW8twDmG0Km00Qqg4S7AloeFb/tzbuRwCm8wGvEKdbEuwSkZIU0cQIDAQAB";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0.2";
}
