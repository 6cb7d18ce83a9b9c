<?php
// Backend stand-in: native login of a parent (email, password) or a child (hijo_id, PIN), checked
// against datos.php. A success starts a PHP session, whose cookie goes out in Set-Cookie.
header('Content-Type: application/json');
$datos = require __DIR__ . '/../datos.php';
$in = json_decode(file_get_contents('php://input'), true) ?: [];
$rol = $in['rol'] ?? '';
$usuario = null;
if ($rol === 'padre') {
    foreach ($datos['padres'] as $padre) {
        if ($padre['email'] === ($in['email'] ?? null) && $padre['password'] === ($in['password'] ?? null)) {
            $usuario = $padre;
        }
    }
    $error = 'Correo o contraseña incorrectos.';
    $pagina = '/padre/index.php';
} else {
    foreach ($datos['hijos'] as $hijo) {
        if ($hijo['id'] === ($in['hijo_id'] ?? null) && $hijo['pin'] === ($in['pin'] ?? null)) {
            $usuario = $hijo;
        }
    }
    $error = 'PIN incorrecto.';
    $pagina = '/hijo/dashboard.php';
}
if ($usuario === null) {
    http_response_code(401);
    echo json_encode(['success' => false, 'error' => $error]);
    exit;
}
session_start();
$_SESSION['rol'] = $rol;
$_SESSION['user_id'] = $usuario['id'];
echo json_encode([
    'success' => true,
    'user_id' => $usuario['id'],
    'nombre' => $usuario['nombre'],
    'redirect_url' => 'http://' . $_SERVER['HTTP_HOST'] . $pagina,
]);
