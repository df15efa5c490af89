package com.alvotro;

public final class R {
}
