package com.facebook;

public class Response {
}
