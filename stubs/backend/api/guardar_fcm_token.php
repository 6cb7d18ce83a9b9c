<?php
// Backend stand-in: stores a user's push token, by user_type and user_id, in the JSON file named
// by the environment variable FCM_TOKENS_FILE (default: fcm_tokens.json in the temp folder).
header('Content-Type: application/json');
$in = json_decode(file_get_contents('php://input'), true);
$archivo = getenv('FCM_TOKENS_FILE') ?: sys_get_temp_dir() . '/fcm_tokens.json';
$tokens = json_decode(@file_get_contents($archivo), true) ?: [];
$tokens[$in['user_type'] . ':' . $in['user_id']] = $in;
file_put_contents($archivo, json_encode($tokens), LOCK_EX);
echo json_encode(['success' => true]);
